/*
 * Renders an incoming chat message made of cards: for each element a card layout is inflated off
 * the main thread, filled with title, subtitle, an optional image and one button per button model,
 * then appended to messageView. Each button stores its action as a prefixed string tag, text:,
 * url: or share:, which ButtonClickListener decodes into a send.message broadcast, a browser
 * launch through ChromeTabUtils, or a message.share broadcast. Tapping a card itself opens the
 * element's action URL.
 */
package com.pridatec.android.sdk.holders;

import androidx.core.content.ContextCompat;
import org.apache.commons.lang3.StringUtils;

import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.asynclayoutinflater.view.AsyncLayoutInflater;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;


import com.google.android.material.button.MaterialButton;
import com.pridatec.android.sdk.Pridatec;
import com.pridatec.android.sdk.R;
import com.pridatec.android.sdk.helpers.ChromeTabUtils;
import com.pridatec.android.sdk.models.Button;
import com.pridatec.android.sdk.models.Element;
import com.pridatec.android.sdk.models.Message;
import com.stfalcon.chatkit.messages.MessageHolders;

import java.net.URLDecoder;

public class AttachmentViewHolder extends MessageHolders.IncomingTextMessageViewHolder<Message> {
    /**
     * Container that receives one inflated card per element.
     */
    public ViewGroup messageView;
    /**
     * Horizontal scroll container wrapping the cards.
     */
    public HorizontalScrollView bubble;

    public AttachmentViewHolder(View itemView) {
        super(itemView);
        if (messageView == null)
            messageView = itemView.findViewById(R.id.messageView);

        if (bubble == null)
            bubble = itemView.findViewById(R.id.bubble);
    }

    @Override
    public void onBind(Message message) {
        super.onBind(message);
        // Holders are recycled, so cards from a previous bind must be removed first, and cards
        // of a previous bind that are still inflating are dropped when they arrive.
        messageView.removeAllViews();
        // A new object per bind gives each bind a unique identity, which the inflation callbacks
        // compare by reference.
        final Object bind = new Object();
        messageView.setTag(bind);
        if (!message.getElements().isEmpty()) {

            for (final Element element : message.getElements()) {
                // Each element gets its own inflation request; cards are added as their inflation
                // finishes, and messageView is the parent handed back to the callback.
                AsyncLayoutInflater asyncInflater = new AsyncLayoutInflater(messageView.getContext());

                asyncInflater.inflate(R.layout.item_custom_incoming_element_card, messageView,
                        new AsyncLayoutInflater.OnInflateFinishedListener() {
                            @Override
                            public void onInflateFinished(@NonNull View view, int resid, @Nullable ViewGroup parent) {
                                // A mismatch means the holder was rebound to another message
                                // before this card finished inflating.
                                if (parent.getTag() != bind) {
                                    return;
                                }

                                TextView cardTitle = view.findViewById(R.id.cardTitle);
                                cardTitle.setText(element.getTitle());

                                ViewGroup linearList = view.findViewById(R.id.cardViewList);

                                TextView cardSubTitle = view.findViewById(R.id.cardSubTitle);
                                cardSubTitle.setText(element.getSubtitle());

                                ImageView cardImage = view.findViewById(R.id.cardImage);
                                // The image view is only shown for a non-empty URL; otherwise it
                                // keeps the visibility set in the layout.
                                if (!element.getImageUrl().isEmpty()) {
                                    cardImage.setVisibility(View.VISIBLE);

                                    getImageLoader().loadImage(cardImage, element.getImageUrl(), null);
                                }

                                // Tapping the card body opens the element's action URL; button
                                // taps are handled by their own listeners.
                                view.setOnClickListener(new ElementClickListener(view, element));

                                for (final Button button : element.getButtons()) {
                                    android.widget.Button b = new MaterialButton(messageView.getContext());
                                    LinearLayout.LayoutParams layoutParams =
                                            new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                                    ViewGroup.LayoutParams.WRAP_CONTENT);
                                    // Margins are in raw pixels, not dp.
                                    layoutParams.leftMargin = 10;
                                    layoutParams.rightMargin = 10;

                                    b.setBackgroundTintList(
                                            ContextCompat.getColorStateList(messageView.getContext(), R.color.colorButtonNormal)
                                    );

                                    b.setLayoutParams(layoutParams);
                                    b.setGravity(Gravity.CENTER);
                                    b.setText(button.getTitle());
                                    b.setAllCaps(false);
                                    // The enabled state reflects the SDK's connection flag at bind
                                    // time and is not refreshed until the next bind.
                                    b.setEnabled(Pridatec.isConnected());
                                    // This keyed tag is separate from the plain tag that holds the
                                    // action, and is always postback.
                                    b.setTag(R.id.ACTION_TYPE_KEY, "postback");

                                    // Each plain setTag below overwrites the last, so the final
                                    // action is the last that applies: payload YES with no URL
                                    // gives text:YES, a URL on a non-share button gives url: plus
                                    // the URL, and a URL on an element_share button gives share:
                                    // plus the URL.
                                    if (!button.getPayload().isEmpty())
                                        b.setTag("text:" + button.getPayload());

                                    if (!button.getUrl().isEmpty() && !button.getType().equalsIgnoreCase("element_share"))
                                        b.setTag("url:" + button.getUrl());

                                    //share requests
                                    if (!button.getUrl().isEmpty()
                                            && !button.getType().isEmpty()
                                            && button.getType().equalsIgnoreCase("element_share"))
                                        b.setTag("share:" + button.getUrl());

                                    // The listener keeps a reference to its own button, whose
                                    // context is used for broadcasts and launches.
                                    b.setOnClickListener(new ButtonClickListener(b));

                                    linearList.addView(b);
                                }

                                parent.addView(view);

                            }
                        }
                );

            }
        }
    }

    private class ButtonClickListener implements View.OnClickListener {

        public android.widget.Button button;

        public ButtonClickListener(android.widget.Button button) {
            this.button = button;
        }

        @Override
        public void onClick(View v) {
            android.widget.Button button = (android.widget.Button) v;
            if (button.getTag() != null) {
                if (button.getTag().toString().contains("text:")) {
                    // Splitting on the marker yields exactly two parts only when the tag carries a
                    // non-empty value after it, e.g. text:YES gives an empty string and YES; any
                    // other result makes the click do nothing.
                    String[] splitHolder = button.getTag().toString().split("text:");
                    if (splitHolder.length == 2) {
                        Intent intent = new Intent("send.message");
                        try {
                            intent.putExtra("text", button.getText().toString());
                            intent.putExtra("payload", splitHolder[1]);

                            String action_type = "";
                            if (button.getTag(R.id.ACTION_TYPE_KEY) != null) {
                                action_type = String.valueOf(button.getTag(R.id.ACTION_TYPE_KEY));
                            }

                            // action_type is only added when the keyed tag is present and
                            // non-empty, which holds for every button built in onBind.
                            if (!StringUtils.isEmpty(action_type)) {
                                intent.putExtra("action_type", action_type);
                            }

                            LocalBroadcastManager.getInstance(this.button.getContext()).sendBroadcast(intent);


                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else if (button.getTag().toString().contains("url:")) {
                    String[] splitHolder = button.getTag().toString().split("url:");
                    if (splitHolder.length == 2) {
                        try {
                            // The stored URL is percent-decoded before opening, so %20 becomes a
                            // space; a decoding or launch error shows a toast naming the button.
                            final String url = URLDecoder.decode(splitHolder[1], "UTF-8");
                            ChromeTabUtils.openUrl(this.button.getContext(), url);
                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(this.button.getContext(), "Error happened in loading the " + button.getText(), Toast.LENGTH_SHORT).show();
                        }
                    }
                } else if (button.getTag().toString().contains("share:")) {
                    String[] splitHolder = button.getTag().toString().split("share:");
                    if (splitHolder.length == 2) {
                        try {
                            // Decoded the same way; the share itself is left to whichever receiver
                            // handles message.share.
                            final String shareUrl = URLDecoder.decode(splitHolder[1], "UTF-8");

                            Intent intent = new Intent("message.share");
                            intent.putExtra("url", shareUrl);
                            LocalBroadcastManager.getInstance(this.button.getContext()).sendBroadcast(intent);

                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(this.button.getContext(), "Error happened in loading the " + button.getText(), Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }
        }
    }

    /**
     * Opens the element's action URL in a Custom Tab or web view; a null element or a null or
     * empty URL makes the tap do nothing.
     */
    private class ElementClickListener implements View.OnClickListener {
        public View view;
        public Element element;

        public ElementClickListener(View view, Element element) {
            this.view = view;
            this.element = element;
        }

        @Override
        public void onClick(View v) {
            if (element != null && element.getActionUrl() != null && !element.getActionUrl().isEmpty()) {
                String url = element.getActionUrl();
                ChromeTabUtils.openUrl(view.getContext(), url);
            }
        }
    }

    /**
     * Callback contract taking the action URL of a shared element.
     */
    public interface ShareButtonListener {

        void onShareClick(String elementActionUrl);
    }
}
