/*
 * Runs one bot's chat screen on top of a Nitrite object store. The store has a Message repository
 * and a Bot repository. Text the user types, or the hi button, is broadcast as "send.message".
 * mOutgoingMessageReceiver stores that message locally and passes it to PridatecSendService.
 * Incoming "received.message" broadcasts are parsed by getMessageObject and inserted into the
 * store. mChangeListener then pushes each insert or update into the chatkit adapter on the UI
 * thread. onResume loads the newest page, registers the listener and the receivers, subscribes to
 * MQTT and asks for a sync; onPause and onDestroy undo the registrations. Older pages load through
 * onLoadMore, using lastLoadedDate as a cursor, while lMessage drives the quick reply footer and
 * the typing indicator.
 */
package com.pridatec.android.sdk.fragments;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.tapadoo.alerter.Alerter;
import org.apache.commons.lang3.StringUtils;
import org.dizitart.no2.Document;
import org.dizitart.no2.FindOptions;
import org.dizitart.no2.SortOrder;
import org.dizitart.no2.WriteResult;
import org.dizitart.no2.event.ChangeListener;
import org.dizitart.no2.event.ChangeType;
import org.dizitart.no2.event.ChangedItem;
import org.dizitart.no2.objects.Cursor;
import org.dizitart.no2.objects.ObjectRepository;
import org.dizitart.no2.objects.filters.ObjectFilters;
import org.joda.time.DateTime;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import androidx.core.app.ShareCompat;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.pridatec.android.sdk.Pridatec;
import com.pridatec.android.sdk.R;
import com.pridatec.android.sdk.helpers.LogUtils;
import com.pridatec.android.sdk.helpers.MqttHelper;
import com.pridatec.android.sdk.helpers.NetworkCheckHelper;
import com.pridatec.android.sdk.holders.AttachmentViewHolder;
import com.pridatec.android.sdk.holders.GifViewHolder;
import com.pridatec.android.sdk.holders.TextViewHolder;
import com.pridatec.android.sdk.listeners.QuickReplyClickListener;
import com.pridatec.android.sdk.models.Author;
import com.pridatec.android.sdk.models.Bot;
import com.pridatec.android.sdk.models.Button;
import com.pridatec.android.sdk.models.Element;
import com.pridatec.android.sdk.models.Message;
import com.pridatec.android.sdk.models.Option;
import com.pridatec.android.sdk.models.QuickReply;
import com.pridatec.android.sdk.services.PridatecPerformSyncReceiver;
import com.pridatec.android.sdk.services.PridatecSendService;
import com.pridatec.android.sdk.services.NetworkChangeReceiver;
import com.stfalcon.chatkit.messages.MessageHolders;
import com.stfalcon.chatkit.messages.MessageInput;
import com.stfalcon.chatkit.messages.MessagesList;
import com.stfalcon.chatkit.messages.MessagesListAdapter;


import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;


import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Its public fields are the state shared by the lifecycle callbacks, the broadcast receivers and
 * the repository change listener. Work that touches views from the listener and from
 * populateHistory is posted with runOnUiThread, so getActivity() must be non-null whenever those
 * run.
 */
public class SingleBotFragment extends Fragment implements MessagesListAdapter.OnLoadMoreListener, View.OnClickListener, NetworkChangeReceiver.NetworkChangeListener
{
    public static final String TAG = SingleBotFragment.class.getSimpleName();

    /**
     * Upper bound checked in onLoadMore: once the adapter reports 1000 or more items, no further
     * older pages are requested.
     */
    public static final int TOTAL_MESSAGES_COUNT = 1000;
    /**
     * Page size for every populateHistory query. It is also the lower bound in onLoadMore, so
     * paging starts only once more than 20 items are in the adapter.
     */
    public static final int SCROLL_SIZE = 20;

    /**
     * View type id handed to registerContentType. contentChecker answers true for it when a
     * message has a non-empty elements list.
     */
    public static final byte CONTENT_TYPE_ATTACHMENT = 1;
    /**
     * contentChecker answers true for this id when the message's image URL contains ".gif".
     */
    public static final byte CONTENT_TYPE_GIF = 2;

    /**
     * Created lazily by populateHistory or markAsRead. onPause and onDestroy call deregister on it
     * without a null check, so they depend on onResume having reached populateHistory first.
     */
    public ObjectRepository<Message> messageRepository;

    /**
     * Created lazily in populateHistory. cleanMessages, the outgoing receiver, the incoming notice
     * and getMessageObject look bots up in it by the "token" field.
     */
    public ObjectRepository<Bot> botRepository;

    public MessagesList messagesList;

    public MessageInput inputView;
    public ViewGroup footerQuickReplyView;
    public RelativeLayout inputBox;

    public LinearLayout typingLayout;

    /**
     * Built in onCreate with senderId, which is how chatkit decides which rows are outgoing. It is
     * attached to messagesList in onCreateView.
     */
    public MessagesListAdapter<Message> adapter;

    /**
     * Paging cursor holding the createdAt of the oldest message loaded so far. It stays null until
     * the first page is shown, and while it is null loadMessages asks for the latest page again.
     */
    public Date lastLoadedDate;

    public String botToken;

    /**
     * Newest message of the conversation as far as this fragment knows.
     * showTypingIndicatorInFooter(false) rebuilds the quick reply footer from it. It is set by
     * inserts in mChangeListener and by a latest-page load, and cleared by clearMessages and by an
     * older-page load.
     */
    public Message lMessage = null;

    /**
     * Read from the "bot" argument in onCreate. onCreateView dereferences it without a check, so
     * the fragment must be created through newInstance.
     */
    public Bot bot;

    public TextView thinkingTextView;

    public ObjectMapper mapper = new ObjectMapper();

    /**
     * Seeded in onCreate and overwritten by onNetworkChanged. handleMessageStatus reads it to
     * decide whether a status broadcast is applied.
     */
    public boolean isConnectedToNetwork = true;

    public TextView hiButtonView;

    /**
     * Registered in onResume for the "message.sync" action, which is the action performSync
     * broadcasts.
     */
    public PridatecPerformSyncReceiver mPerformSyncReceiver;

    public AsyncTask<String, Void, String> mGangliaApi;

    /**
     * Puts the token under "botToken" and the whole Bot under "bot", the two keys onCreate reads
     * back. putSerializable needs Bot to be Serializable.
     */
    public static SingleBotFragment newInstance(Bot bot){
        SingleBotFragment fragment = new SingleBotFragment();
        Bundle args = new Bundle();
        args.putString("botToken", bot.getToken());
        args.putSerializable("bot", bot);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Id of the local user. The adapter compares author ids against it, and so do mChangeListener
     * and the outgoing receiver, which stamps it on the messages it stores.
     */
    public String senderId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registers this fragment for connectivity callbacks. onDestroy sets the listener back to
        // null, and onPause leaves it in place.
        Pridatec.setNetworkChangeListener(this);

        if(getContext() != null)
            isConnectedToNetwork = NetworkCheckHelper.isConnected(getContext());

        if(mPerformSyncReceiver == null)
            mPerformSyncReceiver = new PridatecPerformSyncReceiver();

        // Runs after the connectivity check. Everything below, including the Glide image loader,
        // assumes an attached activity.
        if(getActivity() == null)
            throw new RuntimeException("Invalid Call, Activity not defined for the ChatbotFragment");

        // Must be filled before the adapter is built, because the MessagesListAdapter constructor
        // takes it as the id of the local user.
        if(senderId == null || senderId.isEmpty())
            senderId = Pridatec.getSenderId();

            // Incoming text and image rows get custom layouts and holders. Outgoing text keeps
            // chatkit's default layout with TextViewHolder.
            MessageHolders holders = new MessageHolders();

        holders.setIncomingTextLayout(R.layout.item_custom_incoming_text_message);
        holders.setIncomingTextHolder(TextViewHolder.class);
        holders.setIncomingImageLayout(R.layout.item_custom_incoming_gif_message);
        holders.setIncomingImageHolder(GifViewHolder.class);
        holders.setOutcomingTextHolder(TextViewHolder.class);

        // Registers the custom content type CONTENT_TYPE_ATTACHMENT. contentChecker decides which
        // messages use it. The GIF constant has no holders registered here.
        holders.registerContentType(CONTENT_TYPE_ATTACHMENT,
                AttachmentViewHolder.class, R.layout.item_custom_incoming_attachment_message,
                AttachmentViewHolder.class, R.layout.item_outcoming_text_message,
                contentChecker);

        // Image loader chatkit calls for avatars and image messages. Glide loads the URL straight
        // into the given ImageView; the payload argument is ignored.
        this.adapter = new MessagesListAdapter<>(senderId, holders, (imageView, url, payload) -> {
            Glide.with(getContext()).load(url).into(imageView);
        });

        // Defaults to the SDK's API token. A non-empty "botToken" argument replaces it, so an
        // empty string in the arguments keeps the API token.
        this.botToken = Pridatec.getApiToken();

        if (getArguments() != null && getArguments().containsKey("botToken")){
            String token = getArguments().getString("botToken");
            if(!StringUtils.isEmpty(token))
                this.botToken = token;
        }

        if (getArguments() != null && getArguments().containsKey("bot"))
            this.bot = (Bot) getArguments().get("bot");

        // Lets chatkit call onLoadMore when the list is scrolled toward older items.
        this.adapter.setLoadMoreListener(this);
    }

    /**
     * Called on every onResume with the current botToken. It does nothing when the SDK has no MQTT
     * helper.
     */
    private void subscribeToMqtt()
    {
        /* Connect to MQTT */
        MqttHelper mMqttHelper = Pridatec.getMqttHelper();

        if(mMqttHelper != null)
        {
            String mqttLogTag = "MQTT";
            LogUtils.w(mqttLogTag,"Connecting for " + botToken);
            mMqttHelper.connectAndSubscribe(botToken);
        }
    }

    /**
     * Called only from onDestroy, and only when the SDK has a user id. onPause leaves the
     * subscription active.
     */
    private void unsubscribeFromMqtt()
    {
        /* unsubscribe from MQTT */
        MqttHelper mMqttHelper = Pridatec.getMqttHelper();

        if(mMqttHelper != null)
        {
            String mqttLogTag = "MQTT";
            LogUtils.w(mqttLogTag,"Disconnecting for " + botToken);
            mMqttHelper.unsubscribeBot(botToken, true);
        }
    }

    /**
     * Inflates the bot view and wires the list, the composer, the typing layout and the footer.
     * bot must already be set by onCreate.
     */
    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.pridatec_singlebotview_layout, container, false);

        this.messagesList = view.findViewById(R.id.messagesList);
        this.inputView = view.findViewById(R.id.input);

        // Unlike messagesList and inputView, these fields are looked up only while still null.
        // They keep the views from the first inflation when onCreateView runs again on the same
        // instance.
        if(this.footerQuickReplyView == null)
            this.footerQuickReplyView = view.findViewById(R.id.footerQuickReplyView);

        if(messagesList != null)
        {
            // The scroll listener hides the keyboard, pauses and resumes Glide, and slides the
            // footer in or out.
            this.messagesList.setAdapter(this.adapter);
            this.messagesList.addOnScrollListener(onScrollListener);
        }

        if(this.inputBox == null)
            this.inputBox = view.findViewById(R.id.inputBox);

        if(this.typingLayout == null)
            this.typingLayout = view.findViewById(R.id.typing_layout);

        if(this.thinkingTextView == null)
            this.thinkingTextView = view.findViewById(R.id.thinking_tv);

        if(this.hiButtonView == null)
            this.hiButtonView = view.findViewById(R.id.hi_button);

        // Fills the typing label with the bot's display name, for example "Helper is thinking...".
        thinkingTextView.setText(String.format("%s is thinking...", this.bot.getDisplayName()));

        // A bot with the composer disabled gets no input box, no input listener and no hi button
        // listener, so from this screen only the footer buttons can send.
        if(this.bot.isComposerDisabled()){
            LogUtils.d(TAG, "disabling input composer");
            this.inputBox.setVisibility(View.GONE);
        }
        else{
            LogUtils.d(TAG, "enabling input composer");
            this.inputBox.setVisibility(View.VISIBLE);
            this.inputView.setInputListener(inputListener);

            if(this.hiButtonView != null)
                this.hiButtonView.setOnClickListener(view1 -> sendMessage(getString(R.string.hi_text), "hi", "home"));
        }

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Repeats the unregistration done in onPause; LocalBroadcastManager ignores a receiver that is
     * not registered. hideKeyboard dereferences getActivity(), so the activity must still be
     * attached.
     */
    @Override
    public void onDestroy() {

        hideKeyboard(getActivity());

        if(!StringUtils.isEmpty(Pridatec.getUserId()))
            unsubscribeFromMqtt();

        if (getActivity() != null)
        {
            LogUtils.d(TAG,"Receivers unregistered...");

            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mSyncFinishedReceiver);
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mClearMessagesReceiver);
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mMessageReceiver);
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mMessageStatusReceiver);
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mPerformSyncReceiver);
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mOutgoingMessageReceiver);
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mShareIntentReceiver);
        }

        // Detaches the change listener and resets the global syncing flag. It also clears the
        // network listener registered in onCreate.
        this.messageRepository.deregister(mChangeListener);
        Pridatec.setSyncing(false);
        Pridatec.setNetworkChangeListener(null);

        super.onDestroy();
    }

    /**
     * Handles "message.share": the "url" extra becomes plain text in a system share chooser
     * started from the host activity.
     */
    public BroadcastReceiver mShareIntentReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String shareUrl = intent.getStringExtra("url");

            ShareCompat.IntentBuilder shareBuilder = ShareCompat.IntentBuilder.from(getActivity());
            shareBuilder.setType("text/plain");
            shareBuilder.setChooserTitle("Share");
            shareBuilder.setText(shareUrl);
            shareBuilder.startChooser();
        }
    };

    /**
     * Broadcasts only while the activity is visible and the SDK reports a connection. Otherwise a
     * toast is shown and nothing is sent or stored.
     */
    private void sendMessage(String text, String payload, String actionType)
    {
        if(Pridatec.isActivityVisible() && Pridatec.isConnected())
        {
            Intent sentMessageIntent = new Intent("send.message");
            sentMessageIntent.putExtra("text", text);
            sentMessageIntent.putExtra("payload", payload);
            sentMessageIntent.putExtra("action_type", actionType);
            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(sentMessageIntent);

            //reset force update flag
            Pridatec.setForceUpdate(false);
        }
        else
            Toast.makeText(getContext(), "Hold Please, We are having trouble with your internet connection...", Toast.LENGTH_SHORT)
                    .show();
    }

    /**
     * Handles "send.message". It stores the outgoing message unless the broadcast is silent, then
     * starts PridatecSendService with the same id.
     */
    public BroadcastReceiver mOutgoingMessageReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, final Intent intent)
        {
            String payload = intent.getStringExtra("payload");
            String text = intent.getStringExtra("text");
            String actionType = "";
            if(intent.hasExtra("action_type"))
                actionType = intent.getStringExtra("action_type");

            boolean silent = intent.getBooleanExtra("silent", false);

            // Sending any reply removes the current quick reply buttons.
            if(footerQuickReplyView != null)
                footerQuickReplyView.removeAllViews();

            // If no bot row exists for this token, this.bot is inserted first. cleanMessages
            // deletes every message whose token has no bot row, so without this step the stored
            // conversation would be removed on the next onResume.
            boolean botExist = botRepository.find(ObjectFilters.eq("token", botToken)).firstOrDefault() != null;

            if(!botExist)
                botExist = botRepository.insert(bot).getAffectedCount() >= 0;

            if(!botExist)
            {
                Log.e(TAG,"ignoring send message, error occurred while trying to add the bot with token: " + botToken);
                return;
            }

            // An empty payload falls back to the visible text. Typed input already sends the text
            // as payload.
            if(payload.isEmpty())
                payload = text;

            // One random id is shared by the local row and the send task, so a later
            // "message.status" broadcast carrying this id finds the row.
            String _messageId = UUID.randomUUID().toString();

            //avoid persisting silent messages...
            if(!silent)
            {
                LogUtils.d(TAG,"inserting new message from sender " + senderId);
                Message message = new Message(_messageId);
                message.setText(text);
                message.setCreatedAt(new Date());
                Author author = new Author();
                author.setId(senderId);
                author.setName(Pridatec.getSenderId() + "@messenger.example");
                message.setAuthor(author);
                message.setBotToken(botToken);
                message.setUnread(false);
                message.setStatus(-1);

                messageRepository.insert(message);
            }

            // The task gets four strings in this order: payload, the silent flag as "true" or
            // "false", the bot token and the action type. An absent action type is sent as "".
            new PridatecSendService(_messageId).execute(payload, String.valueOf(silent), botToken, actionType);
        }
    };

    /**
     * Handles "received.message". Broadcasts that arrive while the activity is not visible are
     * dropped here.
     */
    public BroadcastReceiver mMessageReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, final Intent intent)
        {
            if(Pridatec.isActivityVisible())
                handleIncomingMessage(intent);
        }
    };

    /**
     * Handles "message.status", again only while the activity is visible.
     */
    public BroadcastReceiver mMessageStatusReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, final Intent intent)
        {
            if(Pridatec.isActivityVisible())
            {
                LogUtils.d(TAG, "message status intent received");
                handleMessageStatus(intent);
            }
        }
    };

    /**
     * Blank or whitespace-only input sends nothing, but the keyboard is still hidden and true is
     * still returned.
     */
    public MessageInput.InputListener inputListener = (input) -> {

        if (!input.toString().trim().isEmpty())
        {
            // Unlike sendMessage, this path does not check visibility or connectivity. It sets no
            // "action_type" or "silent" extra, so the receiver uses "" and false.
            Intent sentMessageIntent = new Intent("send.message");
            sentMessageIntent.putExtra("text", input.toString());
            sentMessageIntent.putExtra("payload", input.toString()); /* payload defaults to the text */
            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(sentMessageIntent);
        }

        this.hideKeyboard(getActivity());

        return true;
    };

    /**
     * Receives repository change sets. INSERT rows are turned into Message objects and added to
     * the top of the list; UPDATE rows are read again and rebound by id. Other change types are
     * ignored, so removals never touch the adapter.
     */
    public ChangeListener mChangeListener = changeSet -> {

        for (ChangedItem change : changeSet.getChangedItems()) {
            if(change.getChangeType() == ChangeType.INSERT) {
                try
                {
                    // The change set carries a raw Nitrite Document. It is written to JSON and
                    // read back with Jackson to get a typed Message.
                    String jsonString = mapper.writeValueAsString(change.getDocument());

                    Message insertedMessage = mapper.readValue(jsonString, Message.class);

                    // Inserts for other bots and rows without an author are only logged. Because
                    // both checks sit in one condition, a row without an author is logged along
                    // with the others.
                    if (insertedMessage != null && insertedMessage.getAuthor() != null && insertedMessage.getBotToken().equalsIgnoreCase(botToken))
                    {
                        LogUtils.d(TAG,"inserting new message with id: " + insertedMessage.getId() + " into chat window...");
                        // Set before the UI work is posted, so a later hide of the indicator
                        // rebuilds the footer from this message.
                        lMessage = insertedMessage;
                        getActivity().runOnUiThread(() -> {
                            adapter.addToStart(insertedMessage, true);

                            // Only messages from someone other than the local user stop the
                            // indicator and replace the footer. The local user's own sends leave
                            // the footer as the outgoing receiver left it, already cleared.
                            if (!insertedMessage.getAuthor().getId().isEmpty() &&
                                    !insertedMessage.getAuthor().getId().equalsIgnoreCase(senderId))
                            {
                                //stop is typing indicator...
                                stopIndicator();

                                populateFooterQuickReplies(insertedMessage);
                            }
                        });
                    }
                    else
                        Log.e(TAG, mapper.writeValueAsString(jsonString));
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e(TAG, e.getMessage());
                }
            }
            else if(change.getChangeType() == ChangeType.UPDATE)
            {
                // Reads id and status straight from the Document. When status is absent, -1 is
                // used.
                try
                {
                    if(change.getDocument() != null && change.getDocument().containsKey("id"))
                    {
                        String messageID = String.valueOf(change.getDocument().get("id"));
                        int status = -1;
                        if(change.getDocument().containsKey("status"))
                            status = (int) change.getDocument().get("status");

                        LogUtils.d(TAG, messageID + "  updated, status: " + status);

                        // The row is queried again after the change, and adapter.update is given
                        // that fresh copy.
                        Message message = this.messageRepository.find(ObjectFilters.eq("id", messageID)).firstOrDefault();

                        // Copied into a final local so the posted lambda can read it.
                        int finalStatus = status;
                        getActivity().runOnUiThread(() -> {
                            LogUtils.d(TAG, messageID  + "  updating adapter, status: " + finalStatus);
                            adapter.update(message);

                            // A status of 1 calls startIndicator(false), which shows the typing
                            // layout after 200 ms.
                            if(finalStatus == 1)
                                startIndicator(false);

                        });
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Drives keyboard hiding, Glide pausing and footer sliding from the list's scroll state. Every
     * state change hides the keyboard.
     */
    public RecyclerView.OnScrollListener onScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {

            try
            {
                hideKeyboard(getActivity());

                // Settling hides the quick reply footer and calls Glide's pauseRequests(). Idle calls resumeRequests(),
                // and the footer comes back only when the list is scrolled to the bottom.
                if(newState == RecyclerView.SCROLL_STATE_SETTLING)
                {
                    Glide.with(getContext()).pauseRequests();

                    getActivity().runOnUiThread( () -> {

                        // Slides the footer down by its own height, then sets it GONE.
                        footerQuickReplyView.animate()
                                .translationY(footerQuickReplyView.getHeight())
                                .setDuration(400)
                                .start();

                        footerQuickReplyView.setVisibility(View.GONE);
                    });
                }
                else if(newState == RecyclerView.SCROLL_STATE_IDLE)
                {
                    Glide.with(getContext()).resumeRequests();

                    // canScrollVertically(1) returning false means the list cannot move further
                    // toward its bottom edge.
                    if(!recyclerView.canScrollVertically(1) ){

                        getActivity().runOnUiThread( () -> {

                            footerQuickReplyView.animate()
                                    .translationY(0)
                                    .setDuration(400)
                                    .start();

                            footerQuickReplyView.setVisibility(View.VISIBLE);
                        });
                    }
                }
            }

            catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * The order matters. populateHistory creates the repositories that register, cleanMessages and
     * the receivers depend on. The receivers are registered before performSync so
     * mPerformSyncReceiver can catch the "message.sync" broadcast it sends.
     */
    @Override
    public void onResume()
    {
        //load latest messages...
        populateHistory(null);

        LogUtils.d(TAG,"Receivers registered..");

        // Registered only after the first page is loaded, so rows read by populateHistory are not
        // added again through INSERT events.
        if(this.messageRepository != null)
            messageRepository.register(this.mChangeListener);

        // Each receiver is bound to its local broadcast action. onPause unregisters the same set.
        if(mSyncFinishedReceiver != null)
            LocalBroadcastManager.getInstance(getContext())
                    .registerReceiver(mSyncFinishedReceiver, new IntentFilter("message.sync.finished"));

        if (mShareIntentReceiver != null)
            LocalBroadcastManager.getInstance(getContext()).registerReceiver(mShareIntentReceiver, new IntentFilter("message.share"));

        if (mClearMessagesReceiver != null)
            LocalBroadcastManager.getInstance(getContext()).registerReceiver(mClearMessagesReceiver, new IntentFilter("message.clear"));

        if(mMessageReceiver != null)
            LocalBroadcastManager.getInstance(getContext()).registerReceiver(mMessageReceiver, new IntentFilter("received.message"));

        if(mMessageStatusReceiver != null)
            LocalBroadcastManager.getInstance(getContext()).registerReceiver(mMessageStatusReceiver, new IntentFilter("message.status"));

        if(mPerformSyncReceiver != null)
            LocalBroadcastManager.getInstance(getContext()).registerReceiver(mPerformSyncReceiver, new IntentFilter("message.sync"));

        if(mOutgoingMessageReceiver != null)
            LocalBroadcastManager.getInstance(getContext()).registerReceiver(mOutgoingMessageReceiver, new IntentFilter("send.message"));

        /* subscribe to MQTT updates for this bot */
        subscribeToMqtt();

        // Runs after the first page is loaded. Any rows it removes may already be in the adapter,
        // and they stay there because mChangeListener ignores removals.
        cleanMessages();

        // performSync hides the typing indicator and shows the last message's quick replies (see
        // startIndicator); a sync that brings messages stops the indicator again.
        this.performSync(1);

        super.onResume();
    }

    /**
     * Triggered by a "message.clear" broadcast. It empties the screen at once and removes this
     * bot's stored rows in the background.
     */
    public void clearMessages() {

        // Both the list's child views and the adapter data are cleared; the adapter is cleared
        // below.
        this.messagesList.removeAllViews();
        if(this.footerQuickReplyView != null) {
            // Hides the footer straight away, before lMessage is reset below.
            this.footerQuickReplyView.setVisibility(View.GONE);
        }

        if(getContext() != null)
        {
            // The database delete and Glide's clearDiskCache() run in the background, while clearMemory()
            // runs on this thread. The clear date is saved so that old messages arriving later
            // through sync are rejected.
            AsyncTask.execute(() -> {
                if(!StringUtils.isEmpty(botToken))
                    messageRepository.remove(ObjectFilters.eq("botToken", botToken));

                Pridatec.setClearConvoDate(new DateTime());
                Glide.get(getContext()).clearDiskCache();
            });

            Glide.get(getContext()).clearMemory();
        }

        // Reset so a later showTypingIndicatorInFooter(false) does not rebuild quick replies from
        // a deleted message.
        this.lMessage = null;
        this.adapter.clear(true);
    }

    /**
     * Mirrors the unregistration in onDestroy but keeps the MQTT subscription and the network
     * listener.
     */
    @Override
    public void onPause()
    {
        if(getActivity() != null)
        {
            LogUtils.d(TAG,"Receivers unregistered...");

            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mSyncFinishedReceiver);
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mClearMessagesReceiver);
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mMessageReceiver);
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mMessageStatusReceiver);
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mPerformSyncReceiver);
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mOutgoingMessageReceiver);
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mShareIntentReceiver);
        }

        // Dereferenced without a check, so onPause requires that onResume has created the
        // repository.
        this.messageRepository.deregister(mChangeListener);
        Pridatec.setSyncing(false);

        super.onPause();
    }

    /**
     * activity must be non-null. With no focused view a fresh View is used, and its window token
     * comes from a view that is not attached.
     */
    public void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        //Find the currently focused view, so we can grab the correct window token from it.
        View view = activity.getCurrentFocus();
        //If no view currently has focus, create a new one, just so we can grab a window token from it
        if (view == null) {
            view = new View(activity);
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * true clears the footer and shows the typing layout 200 ms later. false hides the typing
     * layout and rebuilds the footer from lMessage, but only when lMessage is set; otherwise the
     * typing layout is left as it is. Nothing happens when the footer or the bot is null.
     */
    private void showTypingIndicatorInFooter(boolean isEnabled)
    {
        if(this.footerQuickReplyView != null && this.bot != null) {
            this.footerQuickReplyView.removeAllViews();

            if(isEnabled){

                LogUtils.d(TAG, "show typing indicator in footer view");

                // The Handler binds to the calling thread's looper. This works because the callers
                // run on the main thread, either directly or through runOnUiThread.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        typingLayout.setVisibility(View.VISIBLE);
                        typingLayout.animate().translationY(0);
                    }
                }, 200);
            }
            else {
                if(this.lMessage != null){
                    typingLayout.animate().translationY(typingLayout.getHeight());
                    typingLayout.setVisibility(View.GONE);

                    LogUtils.d(TAG, "hide typing indicator & populating footer view from last message");
                    populateFooterQuickReplies(this.lMessage);
                }
            }
        }
    }

    /**
     * Rebuilds the footer with one MaterialButton for each quick reply that has a non-empty title.
     * A null message or an empty quick reply list hides the footer instead.
     */
    private void populateFooterQuickReplies(Message message)
    {
        if(footerQuickReplyView == null)
            return;

        //clear contents firstly
        this.footerQuickReplyView.removeAllViews();

        if(message == null ||
                message.getQuick_replies().isEmpty()) {
            LogUtils.d(TAG, "disabling quick reply footer view");
            this.footerQuickReplyView.setVisibility(View.GONE);
            return;
        }

        LogUtils.d(TAG, "populating quick reply footer view");
        this.footerQuickReplyView.setVisibility(View.VISIBLE);

        for(QuickReply quickReply : message.getQuick_replies())
        {
            // Replies with an empty title are skipped. A message whose replies all have empty
            // titles leaves the footer visible but empty.
            if(!quickReply.getTitle().isEmpty())
            {
                com.google.android.material.button.MaterialButton btn = new com.google.android.material.button.MaterialButton(footerQuickReplyView.getContext());
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                params.leftMargin = 10;
                params.rightMargin = 10;
                btn.setLayoutParams(params);
                btn.setGravity(Gravity.CENTER);
                btn.setText(quickReply.getTitle());
                btn.setBackgroundTintList(ContextCompat.getColorStateList(footerQuickReplyView.getContext(), R.color.colorPrimaryBackground));
                btn.setTextColor(ContextCompat.getColorStateList(footerQuickReplyView.getContext(), R.color.colorPrimaryText));
                // The payload is kept in the view tag with a "text:" prefix, for example
                // "text:YES". The button itself is handed to QuickReplyClickListener.
                btn.setTag("text:" + quickReply.getPayload());

                btn.setOnClickListener(new QuickReplyClickListener(btn));

                btn.setAllCaps(false);

                // Enabled state is fixed when the footer is built. onNetworkChanged rebinds only
                // the adapter, so existing buttons keep their state until the footer is rebuilt.
                btn.setEnabled(Pridatec.isConnected());

                this.footerQuickReplyView.addView(btn);
            }
        }
    }

    /**
     * Handles "message.sync.finished". The "tag" extra only changes the log line; any broadcast
     * carrying "number_of_messages_synced" stops the indicator.
     */
    public BroadcastReceiver mSyncFinishedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String fromTag = intent.getStringExtra("tag");

            if(fromTag != null && fromTag.equalsIgnoreCase(TAG))
                LogUtils.d(TAG, "finished activity sync intent");
            else
                LogUtils.d(TAG, "finished external sync intent");

            if (intent.hasExtra("number_of_messages_synced")) //stop indicator
            {
                stopIndicator();
            }
        }
    };

    /**
     * Handles "message.clear" by clearing the whole conversation for this bot.
     */
    public BroadcastReceiver mClearMessagesReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            //clear the conversations...
            LogUtils.d(TAG, "clear conversations intent");
            clearMessages();
        }
    };

    /**
     * Calls startIndicator(true), which hides the typing layout and restores lMessage's quick
     * replies. It then broadcasts a sync request for this bot with unread false, this fragment's
     * tag, a delay of 10 and the given retry count.
     */
    private void performSync(final int retry)
    {
        LogUtils.d(TAG, "starting sync...");

        startIndicator(true);

        Intent sIntent = new Intent("message.sync");
        sIntent.putExtra("bot_token", this.botToken);
        sIntent.putExtra("unread", false);
        sIntent.putExtra("tag", TAG);
        sIntent.putExtra("delay", 10);
        sIntent.putExtra("retry", retry);
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(sIntent);
    }

    @Override
    public void onClick(View view)
    {
    }

    /**
     * chatkit reports how many items it holds. For example, 20 items loads nothing, 21 loads an
     * older page, and 1000 loads nothing.
     */
    @Override
    public void onLoadMore(int page, int totalItemsCount)
    {
        if (totalItemsCount > SCROLL_SIZE && totalItemsCount < TOTAL_MESSAGES_COUNT)
            loadMessages();
    }

    /**
     * Uses lastLoadedDate as the cursor. If it is still null, the latest page is queried again,
     * and populateHistory shows that page only when the adapter is empty.
     */
    public void loadMessages() {
        populateHistory(lastLoadedDate);
    }

    /**
     * Loads one page of SCROLL_SIZE (20) messages for the bot, newest first. A null fDate loads
     * the latest page; otherwise it loads messages on the ObjectFilters.lt side of fDate, with fDate being
     * the oldest date loaded so far. The repositories are created lazily here, because onResume
     * calls this before anything else touches them.
     */
    private void populateHistory(final Date fDate)
    {
        if(this.messageRepository == null)
            this.messageRepository = Pridatec.getDB().getRepository(Message.class);

        if(botRepository == null)
            botRepository = Pridatec.getDB().getRepository(Bot.class);

        if (this.messageRepository != null)
        {
            try
            {
                // Both branches sort by createdAt descending and take the first SCROLL_SIZE rows,
                // so index 0 is the newest message on the page.
                Cursor __messageResult = null;

                if (fDate == null)
                {
                    LogUtils.d(TAG,"populating latest  bot: " + botToken + ", " + SCROLL_SIZE + " messages");
                    FindOptions findOptions = FindOptions.sort("createdAt", SortOrder.Descending);
                    findOptions.thenLimit(0, SCROLL_SIZE);
                    __messageResult = messageRepository.find(
                            ObjectFilters.eq("botToken", botToken),
                            findOptions);
                }
                else{
                    LogUtils.d(TAG,"populating messages for bot: " + botToken + ", history from " + fDate.toString());
                    FindOptions findOptions = FindOptions.sort("createdAt", SortOrder.Descending);
                    findOptions.thenLimit(0, SCROLL_SIZE);
                    __messageResult = messageRepository.find(
                            ObjectFilters.and(
                                    ObjectFilters.eq("botToken", botToken),
                                    ObjectFilters.lt("createdAt", fDate)
                            ),
                            findOptions);
                }

                // Reads the whole page into memory.
                final List<Message> __messages = __messageResult.toList();

                if (__messages.size() > 0)
                {
                    final List<Message> _messages = new ArrayList<>();

                    for (Message m : __messages)
                    {
                        // Rows without a user or user id are logged and left out of the page.
                        if (m.getUser() != null && m.getUser().getId() != null)
                        {
                            // Deduplicates the page; _messages is what the adapter receives below
                            // and sets the paging cursor.
                            if(!_messages.contains(m))
                                _messages.add(m);
                        }
                        else {
                            LogUtils.d(TAG,"invalid message: " + (new ObjectMapper().writeValueAsString(m)) );
                        }
                    }

                    // true only when every row on the page was filtered out.
                    boolean isEmpty = false;

                    if(_messages != null && _messages.size() > 0)
                        isEmpty = false;
                    else
                        isEmpty = true;

                    if(!isEmpty) {

                        LogUtils.d(TAG,"loading " + _messages.size() + " messages");

                        // A latest page makes its first row, the newest, the footer source. An
                        // older page sets lMessage to null, so the footer call below hides the
                        // footer.
                        this.lMessage = fDate == null ? _messages.get(0) : null;

                        final int lastIndex = _messages.size() - 1;
                        // The oldest message on this page becomes the cursor for the next older
                        // page; e.g. 20 results give index 19. A latest page that is not shown
                        // (the list already holds older pages) keeps the cursor where it is.
                        if (fDate != null || adapter.getItemCount() == 0)
                            this.lastLoadedDate = _messages.get((lastIndex > 0) ? lastIndex : 0).getCreatedAt();

                        // Adapter and footer changes must happen on the main thread.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                // A latest page is added only to an empty adapter, while older
                                // pages are always added. addToEnd with reverse false expects
                                // newest-first order, which the descending sort gives.
                                if ((adapter.getItemCount() == 0 || fDate != null)) {
                                    adapter.addToEnd(_messages, false);

                                    populateFooterQuickReplies(lMessage);
                                }
                            }
                        });
                    }
                    else{
                        LogUtils.d(TAG,"empty conversation history for " + botToken);
                    }
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        // Runs on every call, even when no page was loaded. Opening a conversation therefore
        // clears its unread flags.
        markAsRead();
    }

    /**
     * Turns a "received.message" broadcast into a stored Message, or handles a typing action when
     * no id is present. It returns the parsed message, or null when the broadcast was ignored or
     * could not be parsed.
     */
    private Message handleIncomingMessage(Intent i)
    {
        Message message = null;
        String __payload = i.getStringExtra("message");
        String messageId = i.getStringExtra("id");
        // 0 means no timestamp was sent. Such a message then skips the clear date check and gets
        // the current time from getMessageObject.
        long createdAt = i.getLongExtra("createdAt", 0);
        String senderAction = i.getStringExtra("sender_action");
        boolean unread = i.getBooleanExtra("unread", true);
        String token = i.getStringExtra("bot_token");

        // Broadcasts without a bot token are dropped before anything else.
        boolean isBlankToken = StringUtils.isEmpty(token);
        if(isBlankToken)
        {
            LogUtils.d(TAG, "Ignoring, Received a message with no token");
            return null;
        }

        LogUtils.d(TAG, "processing a received message with id: " + messageId);

        // Broadcasts without an id carry only a sender action. Only "typing_off" stops the
        // indicator; "typing_on" does nothing here.
        if (messageId == null || messageId.isEmpty())
        {
            LogUtils.d(TAG,"Received a message with no id, senderAction = " + senderAction);

            if (!senderAction.equalsIgnoreCase("typing_on"))
            {
                if (senderAction.equalsIgnoreCase("typing_off"))
                {
                    stopIndicator();
                }
            }
        }
        else
        {
            // A message for the bot on screen is stored as read; one for another bot keeps its
            // "unread" extra, which defaults to true. For example, token B while viewing bot A
            // gives isIncoming true with unread from the extra.
            boolean isForCurrentBot = this.botToken.equalsIgnoreCase(token);
            boolean isIncoming = !isForCurrentBot;
            unread = !isForCurrentBot ? unread : false;

            // An id already in the store is dropped, so a repeat delivery of the same message is
            // not inserted twice.
            Message existing = this.messageRepository.find(ObjectFilters.eq("id", messageId)).firstOrDefault();

            try
            {
                if (existing == null)
                {
                    message = getMessageObject(messageId, __payload, createdAt, unread, token);

                    //Message Processed...
                    if (message != null)
                    {
                        DateTime clearDate = Pridatec.getClearConvoDate();

                        boolean isQualified = true;

                        // After a clear, messages older than the clear time are rejected, and
                        // equal or later times pass. With a clear at 10:00, a message from 09:59
                        // is dropped. A message with no timestamp, or no stored clear time, always
                        // passes.
                        if (createdAt > 0 && clearDate != null)
                        {
                            DateTime mDate = new DateTime(createdAt);
                            isQualified = mDate.isEqual(clearDate) || mDate.isAfter(clearDate);
                        }

                        if (isQualified)
                        {
                            LogUtils.d(TAG, "Inserting a new message: " + message.getId());

                            // The insert fires mChangeListener, which shows the row only when its
                            // token matches this bot.
                            this.messageRepository.insert(message);

                            // A notice is shown only for other bots and only when Alerter.isShowing() is
                            // false. The bot's image is loaded first, and the notice is built in
                            // the load callback, without the image when it cannot be loaded.
                            if(isIncoming && !Alerter.isShowing())
                            {
                                Bot _bot = this.botRepository.find(ObjectFilters.eq("token", token)).firstOrDefault();

                                if(_bot != null)
                                {
                                    // The notice text falls back to the first element's title when
                                    // the message has no text.
                                    String subtitle = message.getText();
                                    if(StringUtils.isEmpty(subtitle) &&
                                            message.getElements() != null &&
                                            !message.getElements().isEmpty())
                                        subtitle = message.getElements().get(0).getTitle();

                                    final String _subtitle = subtitle;
                                    RequestBuilder<Drawable> requestBuilder = Glide.with(getContext()).asDrawable();
                                    requestBuilder.load(_bot.getImageUrl());
                                    requestBuilder.into(new CustomTarget<Drawable>()
                                    {
                                        @Override
                                        public void onResourceReady(@Nullable Drawable resource, @Nullable Transition<? super Drawable> transition) {
                                            Alerter notice = Alerter.create(getActivity());
                                            notice.setTitle(_bot.getDisplayName());
                                            notice.setText(_subtitle);
                                            notice.setIcon(resource);
                                            notice.setIconColorFilter(0);

                                            //Color
                                            notice.setBackgroundColorRes(R.color.colorPrimary);
                                            notice.setDuration(3000L);
                                            notice.showIcon(true);

                                            notice.enableSwipeToDismiss();

                                            notice.show();
                                        }

                                        @Override
                                        public void onLoadFailed(@Nullable Drawable errorDrawable) {
                                            // A failed image load still shows the notice, using
                                            // the error drawable as its icon.
                                            onResourceReady(errorDrawable, null);
                                        }

                                        @Override
                                        public void onLoadCleared(@Nullable Drawable placeholder) {

                                        }
                                    });
                                }
                            }
                        }
                        else
                            LogUtils.d(TAG, "ignoring non qualified new message: " + message.getId());
                    }
                }
                else
                {
                    LogUtils.d(TAG, "ignoring message already exists: " + messageId);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        return message;
    }

    /**
     * Applies a delivery status from a "message.status" broadcast. A missing status extra reads as
     * 0.
     */
    private void handleMessageStatus(Intent i)
    {
        String messageId = i.getStringExtra("id");
        int status = i.getIntExtra("status", 0);
        int messageStatus = -1;

        if(this.messageRepository != null)
        {
            Message m = messageRepository.find(ObjectFilters.eq("id", messageId)).firstOrDefault();

            if(m != null)
                messageStatus = m.getStatus();

            // While offline, the stored status is forced to -1 whatever value the broadcast
            // carried.
            if(!isConnectedToNetwork)
            {
                Document statusUpdate = Document.createDocument("status", -1);
                WriteResult result = this.messageRepository.update(ObjectFilters.eq("id", messageId), statusUpdate);

                LogUtils.d(TAG, "status changed for message with " + messageId + ", status: " + status + ", updated: " + result.getAffectedCount());
            }
            else
            {
                // Online, status only moves up or stays the same. Stored 2 and incoming 1 leaves
                // 2. A missing row gives messageStatus -1, so an update is tried and affects no
                // rows. A successful update fires mChangeListener's UPDATE branch.
                if(messageStatus <= status)
                {
                    Document statusUpdate = Document.createDocument("status", status);
                    WriteResult result = this.messageRepository.update(ObjectFilters.eq("id", messageId), statusUpdate);

                    LogUtils.d(TAG, "status changed for message with " + messageId + ", status: " + status + ", updated: " + result.getAffectedCount());
                }
            }
        }
    }

    /**
     * Creates the message repository when needed. It then checks whether this bot has unread rows
     * and clears their flag with the same filter. An empty bot token skips the whole step.
     */
    private void markAsRead()
    {
        if(this.messageRepository == null)
            this.messageRepository = Pridatec.getDB().getRepository(Message.class);

        //mark unread messages as read

        if(!StringUtils.isEmpty(this.botToken) && this.messageRepository.find(
                ObjectFilters.and(
                        ObjectFilters.eq("botToken", this.botToken),
                        ObjectFilters.eq("unread", true)
                )
        ).size() > 0)
        {
            try
            {
                Document readUpdate = Document.createDocument("unread", false);
                WriteResult result = this.messageRepository.update(ObjectFilters.and(
                        ObjectFilters.eq("botToken", this.botToken),
                        ObjectFilters.eq("unread", true)
                ), readUpdate);

                LogUtils.d(TAG, "messages updated - " + result.getAffectedCount());
            }
            catch (Exception e)
            {
                e.printStackTrace();
                Log.e(TAG, "couldn't mark the messages as read");
            }
        }
    }

    /**
     * Deletes messages when the bot token has no bot record.
     */
    private void cleanMessages()
    {
        boolean botExist = botRepository.find(ObjectFilters.eq("token", botToken)).firstOrDefault() != null;

        if (!botExist) /* bot not found for the token, perform a cleanup */
        {
            LogUtils.d(TAG, "cleaning messages for non existing bot...");
            messageRepository.remove(ObjectFilters.eq("botToken", botToken));
        }
    }

    /**
     * Builds a Message from a JSON payload string. Returns null when cId is null, when the
     * payload has no "author" and no bot can be resolved for the token, or when parsing fails, so
     * callers never receive a partly filled message.
     */
    private Message getMessageObject(final String cId, final String payload, long createdAt, boolean unread, String token)
    {
        Message message = null;

        if(cId == null)
            return null;

        message = new Message(cId);

        List<Element> _allElements = new ArrayList<>();

        JSONObject messageObject;

        try {
            messageObject = new JSONObject(payload);
            JSONObject optionData = null;

            // An empty token falls back to the bot on screen.
            if(StringUtils.isEmpty(token))
                token = this.botToken;

            String text = "";

            if(messageObject.has("text"))
                text = messageObject.getString("text");

            final Author author = new Author();

            JSONObject __authorObject = null;
            if(messageObject.has("author"))
                __authorObject = messageObject.getJSONObject("author");

            // A payload without "author" is credited to the bot: its token becomes the author id.
            // That id differs from senderId, so mChangeListener treats the message as coming from
            // the other side.
            if (__authorObject == null)
            {
                if (StringUtils.isEmpty(token))
                {
                    LogUtils.d(TAG, "ignoring this message as there is no bot token specified for this...");
                    return null;
                }

                Bot bot = this.botRepository.find(ObjectFilters.eq("token", token)).firstOrDefault();
                if (bot == null)
                {
                    LogUtils.d(TAG, "ignoring this message as there is no bot found for this...");
                    return null;
                }

                author.setId(bot.getToken());
                author.setName(bot.getDisplayName());
                author.setAvatar(bot.getImageUrl());
            }
            else
            {
                // getString throws when "id", "name" or "avatar" is missing, and the catch then
                // turns the whole message into null.
                author.setId(__authorObject.getString("id"));
                author.setName(__authorObject.getString("name"));
                author.setAvatar(__authorObject.getString("avatar"));
            }

            // Inside the attachment payload, "text" wins over "url", and "url" wins over
            // "elements". A payload with both text and elements yields only the text; its
            // "buttons" are still read below.
            if (messageObject.has("attachment"))
            {
                JSONObject __attachmentObject = messageObject.getJSONObject("attachment");
                if(__attachmentObject.has("payload"))
                {
                    optionData = __attachmentObject.getJSONObject("payload");
                    if(optionData.has("text"))
                        text = optionData.getString("text");
                    else if(optionData.has("url"))
                    {
                        //attachment with a url, only images are handled
                        if(__attachmentObject.has("type") && __attachmentObject.getString("type").equalsIgnoreCase("image"))
                        {
                            // The message is rebuilt with the image URL, the current time and the
                            // author. The steps after this still run on this new object.
                            message = new Message(cId);
                            message.setImageUrl(optionData.getString("url"));
                            message.setCreatedAt(new Date());
                            message.setAuthor(author);
                        }
                    }
                    else if(optionData.has("elements"))
                    {
                        JSONArray elements = optionData.getJSONArray("elements");

                        if(elements.length() > 0)
                        {
                            for(int i=0; i < elements.length(); i++)
                            {
                                JSONObject element = elements.getJSONObject(i);
                                // "title" and "subtitle" are required on each element; a missing
                                // one makes getString throw and drops the message.
                                String title = element.getString("title");
                                String subtitle = element.getString("subtitle");
                                String imageUrl = "";

                                if(element.has("image_url"))
                                    imageUrl = element.getString("image_url");

                                Element parsedElement = new Element();
                                parsedElement.setTitle(title);
                                parsedElement.setSubtitle(subtitle);
                                parsedElement.setImageUrl(imageUrl);

                                String shareUrl = "";

                                // A default action with both "type" and "url" gives the element
                                // its action URL. That URL is also reused by any "element_share"
                                // button.
                                if(element.has("default_action")){
                                    JSONObject defaultAction = element.getJSONObject("default_action");
                                    if(defaultAction.has("type") && defaultAction.has("url")){
                                        shareUrl = defaultAction.getString("url");
                                        parsedElement.setActionUrl(shareUrl);
                                    }
                                }

                                if(element.has("buttons"))
                                {
                                    JSONArray buttons = element.getJSONArray("buttons");
                                    if(buttons.length() > 0) {

                                        for(int j=0; j < buttons.length(); j++)
                                        {
                                            JSONObject button = buttons.getJSONObject(j);

                                            Button _button = new Button();

                                            if(button.has("payload"))
                                                _button.setPayload(button.getString("payload"));

                                            if(button.has("title"))
                                                _button.setTitle(button.getString("title"));

                                            if(button.has("type"))
                                                _button.setType(button.getString("type"));

                                            // A share button is retitled "Share" and takes the
                                            // element's default action URL, which is empty when
                                            // the element has none.
                                            if(!StringUtils.isEmpty(_button.getType()) &&
                                                    _button.getType().equalsIgnoreCase("element_share"))
                                            {
                                                _button.setTitle("Share");
                                                _button.setUrl(shareUrl);
                                            }

                                            // A JSON "url" is used, encoded as UTF-8 form data,
                                            // only when the share step left the button's URL
                                            // empty.
                                            if(button.has("url") && _button.getUrl().isEmpty())
                                                _button.setUrl(URLEncoder.encode(button.getString("url"), "UTF-8"));

                                            if(button.has("options"))
                                            {
                                                try
                                                {
                                                    // The cast throws when "options" is not an array;
                                                    // the inner catch skips only this button's options.
                                                    JSONArray options = (JSONArray) button.get("options");

                                                    List<Option> _optionList = new ArrayList<>();

                                                    for (int k = 0; k < options.length(); k++)
                                                    {
                                                        JSONObject option = options.getJSONObject(k);

                                                        Option op = new Option();

                                                        if (option != null && option.has("payload"))
                                                            op.setPayload(option.getString("payload"));

                                                        if (option != null && option.has("title"))
                                                            op.setTitle(option.getString("title"));

                                                        // Duplicates are filtered with contains, so Option's
                                                        // own equality decides what counts as a duplicate.
                                                        if (!_optionList.contains(op))
                                                            _optionList.add(op);
                                                    }

                                                    _button.setOptions(_optionList);
                                                }
                                                catch (Exception e)
                                                {
                                                    e.printStackTrace();
                                                }
                                            }

                                            parsedElement.getButtons().add(_button);
                                        }
                                    }
                                }

                                _allElements.add(parsedElement);
                            }
                        }
                    }
                }
            }

            // Set only when the attachment has a "payload"; its "buttons" go on the message itself
            // rather than on an element.
            if(optionData != null)
            {
                if (optionData.has("buttons"))
                {
                    JSONArray buttons = optionData.getJSONArray("buttons");

                    for (int i = 0; i < buttons.length(); i++)
                    {
                        JSONObject button = buttons.getJSONObject(i);

                        Button _button = new Button();

                        if(button.has("payload"))
                            _button.setPayload(button.getString("payload"));
                        else {
                            // BUTTON WITHOUT PAYLOAD
                            _button.setPayload("");
                        }

                        // "title" and "type" are required here. The URL starts from "web_url", and
                        // "url" overrides it when both are present.
                        _button.setTitle(button.getString("title"));
                        _button.setType(button.getString("type"));
                        _button.setUrl(button.has("web_url") ? button.getString("web_url") : "");

                        if(button.has("url"))
                            _button.setUrl(button.getString("url"));

                        if(button.has("options"))
                        {
                            try
                            {
                                JSONArray options = (JSONArray) button.get("options");

                                List<Option> _optionList = new ArrayList<>();

                                for (int k = 0; k < options.length(); k++)
                                {
                                    Object option = null;

                                    // Each option may be a JSON object or a plain string, and the
                                    // class check picks the branch. A string such as "Yes" becomes
                                    // both title and payload "Yes".
                                    if(!String.class.equals(options.get(k).getClass()))
                                        option = options.getJSONObject(k);
                                    else
                                        option = options.getString(k);

                                    Option op = new Option();

                                    if(option != null && option.getClass().equals(JSONObject.class))
                                    {
                                        JSONObject _optionObject = (JSONObject) option;

                                        if(_optionObject.has("payload"))
                                            op.setPayload(_optionObject.getString("payload"));

                                        if(_optionObject.has("title"))
                                            op.setTitle(_optionObject.getString("title"));
                                    }
                                    else if(option != null && option.getClass().equals(String.class))
                                    {
                                        op.setTitle(option.toString());
                                        op.setPayload(option.toString());
                                    }

                                    if(!_optionList.contains(op))
                                        _optionList.add(op);
                                }

                                _button.setOptions(_optionList);
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                            }
                        }

                        message.getButtons().add(_button);
                    }
                }
            }

            // Only entries with a "title" become quick replies, each with type "quick_reply".
            if(messageObject.has("quick_replies")){
                JSONArray quickReplies = messageObject.getJSONArray("quick_replies");

                for (int i = 0; i< quickReplies.length(); i++){
                    JSONObject quickReply = quickReplies.getJSONObject(i);

                    if(quickReply.has("title")){
                        String title = quickReply.getString("title");
                        // getString throws when a quick reply has a title but no payload, which
                        // drops the message.
                        String replyPayload = quickReply.getString("payload");

                        QuickReply qReply = new QuickReply();
                        qReply.setPayload(replyPayload);
                        qReply.setTitle(title);
                        qReply.setType("quick_reply");

                        message.getQuick_replies().add(qReply);
                    }
                }
            }

            //assign elements
            if(!_allElements.isEmpty())
                message.setElements(_allElements);

            // Reapplied because the image branch may have replaced the message object.
            message.setId(cId);

            //assign message details
            message.setText(text);
            // The time is the current time unless a positive createdAt was passed. createdAt 0
            // keeps the current time, and any other value overrides it.
            if(message.getCreatedAt() == null)
                message.setCreatedAt(new Date());

            if(createdAt > 0)
                message.setCreatedAt(new Date(createdAt));

            message.setUnread(unread);
            message.setBotToken(token);
            message.setAuthor(author);

            // Parsed messages start at status 2. While online, handleMessageStatus replaces that
            // only with a value of 2 or more.
            message.setStatus(2);
        }
        catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, e.getMessage());
            return null;
        }

        return message;
    }

    /**
     * The argument is inverted. true hides the typing layout and restores the footer, while false
     * shows the typing layout after 200 ms.
     */
    public void startIndicator(final boolean immediate)
    {
        showTypingIndicatorInFooter(!immediate);
    }

    /**
     * Same as startIndicator(true).
     */
    public void stopIndicator()
    {
        showTypingIndicatorInFooter(false);
    }

    /**
     * Chooses the custom row type for each message. CONTENT_TYPE_ATTACHMENT needs a non-empty
     * elements list. CONTENT_TYPE_GIF needs an image URL containing ".gif" anywhere, so
     * "a.gif?x=1" also matches. Anything else returns false and falls back to the default holders.
     */
    public MessageHolders.ContentChecker<Message> contentChecker = new MessageHolders.ContentChecker<Message>() {
        @Override
        public boolean hasContentFor(Message message, byte type) {

            if(type == CONTENT_TYPE_ATTACHMENT)
            {
                if(message.getElements() != null && !message.getElements().isEmpty())
                    return true;
            }

            else if(type == CONTENT_TYPE_GIF)
            {
                return message.getImageUrl() != null && !message.getImageUrl().isEmpty() && message.getImageUrl().contains(".gif");
            }

            return false;
        }
    };

    /**
     * Stores the new state both here and in the SDK, so sendMessage and new footer buttons see it.
     * It then rebinds every adapter row.
     */
    @Override
    public void onNetworkChanged(boolean isConnected)
    {
        LogUtils.d(TAG, "Network change detected -" + isConnected);

        this.isConnectedToNetwork = isConnected;
        Pridatec.setConnected(isConnectedToNetwork);

        if(this.adapter != null)
            this.adapter.notifyDataSetChanged();
    }
}
